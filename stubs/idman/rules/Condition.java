/*
 * Stand-in for the outside identity manager idman, which cannot be had here.
 * Written from this project's callers; plain TCP, real keys and signatures.
 */
package idman.rules;

/** A named rule that a certificate has to fulfil. */
public class Condition {

    private final String name;

    public Condition(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
