/*
 * Builds the text of a balance's custom dimension members, used to describe the cell in messages.
 */
package kd.epm.eb.control.utils;

import java.util.Collection;
import java.util.StringJoiner;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.control.face.IBudgetBalance;

public class BgControlUtils {

    /** 余额上自定义维度成员的名称，以"、"连接 */
    public static String getMemberString(IBudgetBalance balance, boolean isView, Collection<Dimension> userDefinedDims) {
        StringJoiner names = new StringJoiner("、");
        for (Dimension dim : userDefinedDims) {
            // Members are listed in the order of the given dimensions.
            Member member = balance.getMember(isView, dim.getNumber());
            // Dimensions without a member are skipped. No members at all gives an empty string.
            if (member != null) {
                names.add(member.getName());
            }
        }
        return names.toString();
    }
}
