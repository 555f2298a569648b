/*
 * Declares an empty public class with no fields, methods or constructors.
 */
package client;

public class FakePlayer {
}
