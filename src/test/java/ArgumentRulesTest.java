/*
 * Checks that DataMigration.getUserRequirements refuses bad option combinations with a
 * ParseException whose message states the rule that was broken.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.apache.commons.cli.ParseException;
import org.junit.jupiter.api.Test;

class ArgumentRulesTest {
    /**
     * Ends in a space so each case's own options can be appended directly before the whole string
     * is split.
     */
    private static final String S3 = "-o s3 -b bucket --root-dir root --format csv ";

    /**
     * Prefixes the Redshift connection options and splits on single spaces, so no argument in a
     * case may itself contain a space.
     */
    private static void assertRefused(String message, String args) {
        ParseException e = assertThrows(ParseException.class,
                () -> new DataMigration().getUserRequirements(("-d redshift -h 127.0.0.1 -p 5439 -U u -w p " + args).split(" ")));
        assertEquals(message, e.getMessage());
    }

    @Test
    void badArgumentsAreRefusedWithTheirReason() {
        assertRefused("upload and download cannot be both true", S3 + "-i a -k s --upload --download --full");
        assertRefused("transform and download cannot be both true", "--transform --download --full");
        assertRefused("upload, download, dump and transform cannot be both false", S3 + "-i a -k s --full");
        assertRefused("full and file cannot be both true", S3 + "-i a -k s --upload --full -f list.txt");
        assertRefused("full and file cannot be both false", S3 + "-i a -k s --upload");
        assertRefused("access key must be provided", S3 + "-i a --upload --full");
        assertRefused("iam-account and iam-role must be provided", S3 + "--use-iam --iam-account 1 --upload --full");
        // Built without the shared prefix because the database type itself is what is refused.
        ParseException e = assertThrows(ParseException.class,
                () -> new DataMigration().getUserRequirements("-d mysql -h h -p 1 -U u -w p --dump".split(" ")));
        assertEquals("database type not supported", e.getMessage());
    }
}
