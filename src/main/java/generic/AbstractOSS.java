/*
 * An empty base class with only a public no-argument constructor.
 */
package generic;

public abstract class AbstractOSS {
    public AbstractOSS() {
    }
}
