/*
 * Declares an empty abstract class with no members, so it carries no behavior.
 */
package lanlenor;

public abstract class AbstractHelper {
}
