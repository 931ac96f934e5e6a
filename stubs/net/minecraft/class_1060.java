// Stand-in for the game's TextureManager (class_1060): textures by identifier.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    /** registerTexture: a texture already under that id is closed. */
    public void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** destroyTexture */
    public void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** getTexture */
    public class_1044 method_4619(class_2960 id) {
        // Null when absent; the game loads the resource instead.
        return textures.get(id);
    }
}
