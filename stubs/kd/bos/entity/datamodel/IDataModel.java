// Stand-in for the host platform's form data model.
package kd.bos.entity.datamodel;

public interface IDataModel {

    Object getValue(String name);
}
