// Stand-in for the game's MutableText (class_5250): a literal with a Formatting colour and
// appended parts.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_5250 implements class_2561 {
    private final String text;
    private final List<class_2561> siblings = new ArrayList<>();
    private Integer colour;

    class_5250(String text) {
        this.text = text;
    }

    /** append */
    public class_5250 method_10852(class_2561 text) {
        siblings.add(text);
        return this;
    }

    /** formatted */
    public class_5250 method_27692(class_124 formatting) {
        colour = formatting.method_532();
        return this;
    }

    /** Stand-in plumbing: each part with its colour, a part without one taking its parent's. */
    public void visit(PartVisitor visitor, int inherited) {
        int own = colour == null ? inherited : colour;
        visitor.accept(text, own);
        for (class_2561 sibling : siblings) {
            if (sibling instanceof class_5250 mutable) {
                mutable.visit(visitor, own);
            } else {
                visitor.accept(sibling.getString(), own);
            }
        }
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder();
        visit((part, c) -> out.append(part), 0);
        return out.toString();
    }

    /**
     * Gives the plain text here; the game's text prints its style and siblings instead.
     */
    @Override
    public String toString() {
        return getString();
    }

    @FunctionalInterface
    public interface PartVisitor {
        void accept(String text, int colour);
    }
}
