// Example: fills a template through a running office and stores it as Word 97.
// Usage: java -cp <classes and dependencies> examples/Convert.java HOST PORT SRC_URL DEST_URL [KEY=VALUE ...]
// A literal \n in a VALUE stands for a new line.
import com.privolix.ooutil.OoConverter;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

public class Convert {
    public static void main(String[] args) {
        BasicConfigurator.configure();
        Map<String, String> replace = new HashMap<>();
        // Everything after the four fixed arguments is a replacement pair.
        for (int i = 4; i < args.length; i++) {
            // The limit of 2 keeps any further '=' inside the value; an argument without '=' has
            // no pair[1] and fails before the office is contacted.
            String[] pair = args[i].split("=", 2);
            replace.put(pair[0], pair[1].replace("\\n", "\n"));
        }
        try {
            new OoConverter(args[0], args[1]).convertDocument(args[2], args[3], replace);
            System.out.println("Wrote " + args[3]);
        } catch (Exception e) {
            System.err.println("Failed: " + e);
            System.exit(1);
        }
        // the UNO bridge's threads keep the JVM alive
        System.exit(0);
    }
}
