package xyz.melvator.regioncast.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The three Anvil files of one region: region (terrain), poi (points of interest) and entities.
 */

public final class RegionPaths {
    public static final List<String> FOLDERS = List.of("region", "poi", "entities");

    private RegionPaths() {
    }

    public static List<String> of(RegionKey region) {
        List<String> paths = new ArrayList<>(FOLDERS.size());
        for (String folder : FOLDERS) {
            // E.g. overworld region (1, -2) gives "region/r.1.-2.mca"; in the nether,
            // "DIM-1/region/r.1.-2.mca".
            paths.add(dimensionFolder(region.dim(), folder) + "/" + region.fileName());
        }
        return paths;
    }

    /**
     * Path of one of a dimension's subfolders, relative to the world directory.
     */
    public static String dimensionFolder(Dim dim, String folder) {
        String prefix = dim.folder();
        // The overworld has no prefix, so its folders sit directly in the world directory.
        return prefix.isEmpty() ? folder : prefix + "/" + folder;
    }
}
