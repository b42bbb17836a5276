/*
 * A standalone class with only a no-argument constructor and no other members.
 */
package greenplum;

public class GreenplumDB {
    public GreenplumDB() {
    }
}
