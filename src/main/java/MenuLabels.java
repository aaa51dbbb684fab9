/**
 * Holds menu text copied from StringTable.strings when the class initializes: nine item labels
 * from entries 113 to 121 and seven level names from 122 to 128. If StringTable has not been
 * loaded by then, these arrays hold its null entries.
 */
public class MenuLabels {
    static String resultText;
    static String shipLostText;
    static String cityLostText;
    static String gameOverText;
    static final String[] itemLabels = new String[]{
            StringTable.strings[113],
            StringTable.strings[114],
            StringTable.strings[115],
            StringTable.strings[116],
            StringTable.strings[117],
            StringTable.strings[118],
            StringTable.strings[119],
            StringTable.strings[120],
            StringTable.strings[121]
    };
    static final String[] levelNames = new String[]{
            StringTable.strings[122],
            StringTable.strings[123],
            StringTable.strings[124],
            StringTable.strings[125],
            StringTable.strings[126],
            StringTable.strings[127],
            StringTable.strings[128]
    };
}
