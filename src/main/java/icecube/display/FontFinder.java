package icecube.display;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.List;

/** Finds an installed font family for the text panels. */
class FontFinder {

    /**
     * The Lucida Sans family when it is installed, else the first installed sans-serif family
     * of a short list, else the logical "SansSerif" font.
     */
    public static String findLucidaSansRegular() {
        List installed = Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment()
                                       .getAvailableFontFamilyNames());
        String[] candidates = {"Lucida Sans", "DejaVu Sans", "Liberation Sans", "Arial"};
        for (int i = 0; i < candidates.length; i++) {
            if (installed.contains(candidates[i])) return candidates[i];
        }
        return "SansSerif";
    }
}
