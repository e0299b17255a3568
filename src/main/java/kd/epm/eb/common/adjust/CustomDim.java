/*
 * Immutable pair of a custom dimension number and the member number chosen for it on a detail row;
 * both are fixed in the constructor.
 */
package kd.epm.eb.common.adjust;

/**
 * 调整单明细行上的自定义维度成员
 */
public class CustomDim {

    private final String dimNumber;

    private final String memberNumber;

    public CustomDim(String dimNumber, String memberNumber) {
        this.dimNumber = dimNumber;
        this.memberNumber = memberNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getMemberNumber() {
        return memberNumber;
    }
}
