/*
 * Loads 212 strings from a resource holding two UTF strings: all texts joined together, then one
 * char per string giving its length. Each entry is cut from content at a running offset. A missing
 * resource or a count other than 212 throws IOException.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {

    public static String[] strings = new String[212];

    public static void loadStrings(String resourcePath) throws IOException {
        InputStream is = StringTable.class.getResourceAsStream(resourcePath);
        if (is == null)
            throw new IOException(resourcePath + ": File not found");

        DataInputStream dis = new DataInputStream(is);
        
        String content;
        String lengths;

        try {
            content = dis.readUTF();
            lengths = dis.readUTF();
        } finally {
            dis.close();
        }

        int numStrings = lengths.length();
        if (numStrings != 212)
            throw new IOException("Wrong string count: " + numStrings);


        int offset = 0;

        for (int i = 0; i < 212; ++i) {
            char c = lengths.charAt(i);
            // For lengths 3 and 5, entry 0 is content[0,3) and entry 1 is content[3,8); lengths
            // summing past content's length make substring throw.
            int charsCollectedForThisString = c & '\uffff';
            strings[i] = content.substring(offset, offset + charsCollectedForThisString);
            offset += charsCollectedForThisString;
        }

    }

}
