// Stand-in for the game's Entity (class_1297): a position in a world and a permission level.
package net.minecraft;

public class class_1297 implements class_2165 {
    /** Stand-in plumbing: where the entity is, set by the host. */
    public class_1937 world;
    public double x;
    public double z;
    public int permissionLevel;

    public class_1297(class_1937 world) {
        this.world = world;
    }

    /** getWorld */
    public class_1937 method_37908() {
        return world;
    }

    /** getX */
    public double method_23317() {
        return x;
    }

    /** getZ */
    public double method_23321() {
        return z;
    }

    /** getBlockX */
    public int method_31477() {
        return (int) Math.floor(x);
    }

    /** getBlockZ */
    public int method_31479() {
        return (int) Math.floor(z);
    }

    /** hasPermissionLevel */
    public boolean method_5687(int level) {
        return permissionLevel >= level;
    }

    @Override
    public void method_43496(class_2561 message) {
    }
}
