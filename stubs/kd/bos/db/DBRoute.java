// Stand-in for the host platform's database route: names the database a statement runs on.
package kd.bos.db;

public class DBRoute {

    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }

    public String getName() {
        return name;
    }
}
