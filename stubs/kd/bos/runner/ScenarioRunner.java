// Stand-in for the host platform's start: loads a scenario file into the in-memory store and runs its operations.
package kd.bos.runner;

import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.operation.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.shrek.controller.IShrekSave;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;

/**
 * A scenario is {"store": {entity: [rows]}, "cells": [{"model", "dataset", "members": {dimension:
 * member}, "value"}], "operations": [{"entity", "operation", "rows"}]}; the cells are written into
 * the OLAP stand-in before the operations. A
 * nested {"$ref": entity, "id": N} is a reference, an array holds entry rows. An operation's row
 * that is only {"id": N} is loaded from the store when the operation runs; any other row is taken
 * as given.
 */
public class ScenarioRunner {

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: ScenarioRunner <scenario.json>");
            System.exit(2);
        }
        run(load(args[0]), System.out);
    }

    /** Reads the scenario and loads its store, replacing whatever the store held. */
    public static JsonObject load(String path) throws IOException {
        JsonObject scenario;
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            scenario = JsonParser.parseReader(reader).getAsJsonObject();
        }
        DataStore.clear();
        JsonObject store = scenario.has("store") ? scenario.getAsJsonObject("store") : new JsonObject();
        for (Map.Entry<String, JsonElement> entity : store.entrySet()) {
            for (JsonElement row : entity.getValue().getAsJsonArray()) {
                DataStore.save(toObject(entity.getKey(), row.getAsJsonObject()));
            }
        }
        ShrekOlapServiceHelper.clear();
        JsonArray cells = scenario.has("cells") ? scenario.getAsJsonArray("cells") : new JsonArray();
        for (JsonElement element : cells) {
            JsonObject cell = element.getAsJsonObject();
            Long datasetId = cell.get("dataset").getAsLong();
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(cell.get("model").getAsLong());
            String[] dimensionNums = cacheHelper.getDimensionNums(datasetId);
            String[] metas = new String[dimensionNums.length];
            for (int i = 0; i < metas.length; i++) {
                JsonElement member = cell.getAsJsonObject("members").get(dimensionNums[i]);
                metas[i] = member == null ? null : member.getAsString();
            }
            IShrekSave save = ShrekOlapServiceHelper.saveDataByIncrement(cacheHelper.getModelobj(),
                    Dataset.of(DatasetServiceHelper.loadDatasets(datasetId)), dimensionNums, null);
            save.add(metas, cell.get("value").getAsBigDecimal());
            save.close();
        }
        return scenario;
    }

    public static void run(JsonObject scenario, PrintStream out) {
        JsonArray operations = scenario.has("operations") ? scenario.getAsJsonArray("operations") : new JsonArray();
        for (JsonElement element : operations) {
            JsonObject operation = element.getAsJsonObject();
            String entityName = operation.get("entity").getAsString();
            String operationKey = operation.get("operation").getAsString();
            JsonArray rows = operation.has("rows") ? operation.getAsJsonArray("rows") : new JsonArray();
            DynamicObject[] dataEntities = new DynamicObject[rows.size()];
            for (int i = 0; i < rows.size(); i++) {
                JsonObject row = rows.get(i).getAsJsonObject();
                dataEntities[i] = row.size() == 1 && row.has("id")
                        ? BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter("id", "=", row.get("id").getAsLong()).toArray())
                        : toObject(entityName, row);
            }
            OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityName, dataEntities);
            out.println("== " + entityName + "." + operationKey + ": " + (result.isSuccess() ? "success" : "failed: " + result.getMessage()));
            for (DynamicObject row : BusinessDataServiceHelper.load(entityName, "*", null)) {
                out.println(toJson(row));
            }
            for (Map.Entry<String, Map<Map<String, String>, BigDecimal>> cube : ShrekOlapServiceHelper.getCubes().entrySet()) {
                out.println("-- cells of model/dataset " + cube.getKey());
                for (Map.Entry<Map<String, String>, BigDecimal> cell : cube.getValue().entrySet()) {
                    out.println(cell.getKey() + " = " + cell.getValue().stripTrailingZeros().toPlainString());
                }
            }
        }
    }

    private static DynamicObject toObject(String entityName, JsonObject json) {
        DynamicObject object = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            object.set(field.getKey(), toValue(field.getKey(), field.getValue()));
        }
        return object;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (JsonElement row : json.getAsJsonArray()) {
                rows.add(toObject(name, row.getAsJsonObject()));
            }
            return rows;
        }
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();
            if (object.has("$ref")) {
                DynamicObject reference = new DynamicObject(object.get("$ref").getAsString());
                reference.set("id", object.get("id").getAsLong());
                return reference;
            }
            return toObject(name, object);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            // Every JSON number becomes a BigDecimal, except in a field named id, where it becomes
            // a long; the platform would type each value from the entity's declared field type
            // instead.
            return "id".equals(name) ? (Object) primitive.getAsLong() : primitive.getAsBigDecimal();
        }
        return primitive.isBoolean() ? (Object) primitive.getAsBoolean() : primitive.getAsString();
    }

    /** A reference is shown by its number, or its id when it has none. */
    static JsonElement toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(toJson(row));
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> field : ((DynamicObject) value).getValues().entrySet()) {
                Object fieldValue = field.getValue();
                if (fieldValue instanceof DynamicObject) {
                    DynamicObject reference = (DynamicObject) fieldValue;
                    fieldValue = reference.get("number") != null ? reference.get("number") : reference.get("id");
                }
                object.add(field.getKey(), toJson(fieldValue));
            }
            return object;
        }
        if (value instanceof BigDecimal) {
            return new JsonPrimitive(new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString()));
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
