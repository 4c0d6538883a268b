/*
 * Holds fixed integer attribute-identifier arrays as public static fields, for other code to read
 * by name; nothing in this class builds or changes them. Each array lists its values in ascending
 * order, so an edit should keep that order.
 */
package app.attrs;

public final class AttributeIds {
    public static final int[] commonAttrs = {2130968673, 2130968674, 2130968675, 2130968676, 2130968678, 2130968895, 2130968896,
            2130969038, 2130969300, 2130969445, 2130969446, 2130969512, 2130969527, 2130969529, 2130969530, 2130969607,
            2130969636, 2130969648, 2130969649, 2130969720, 2130969721, 2130969722};
    public static final int[] singleAttr = {2130969427};
    public static final int[] taggedAttrs = {2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319};
    /**
     * Every value in this array also appears in extendedAttrs.
     */
    public static final int[] smallAttrs = {2130968899, 2130969037, 2130969441, 2130969444, 2130969514, 2130969515};

    /**
     * Holds eighteen values, the six of smallAttrs among them.
     */
    public static final int[] extendedAttrs = {
            2130968657, 2130968899, 2130968956,
            2130969037, 2130969094, 2130969095,
            2130969162, 2130969408, 2130969441,
            2130969442, 2130969444, 2130969513, 2130969514,
            2130969515, 2130969517, 2130969571, 2130969727,
            2130969728};
    public static final int[] basicAttrs = {2130968835, 2130969082, 2130969124, 2130969132, 2130969133, 2130969463, 2130969540, 2130969541};
}
