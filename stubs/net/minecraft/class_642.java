// Stand-in for the game's ServerInfo (class_642): the server the client joined.
package net.minecraft;

public class class_642 {
    public final String name;
    /** address */
    public final String field_3761;

    public class_642(String name, String address) {
        this.name = name;
        this.field_3761 = address;
    }
}
