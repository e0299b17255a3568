// Stand-in for the OLAP server client's incremental save session.
package kd.epm.eb.common.shrek.controller;

import java.math.BigDecimal;

public interface IShrekSave {

    /** Adds the value to the cell at the given members, one per dimension of the save. */
    void add(String[] metas, BigDecimal value);

    void close();
}
