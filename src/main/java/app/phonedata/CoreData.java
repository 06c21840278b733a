package app.phonedata;

/**
 * The engine's core data, handed to the phone data control with its other dependencies.
 */
public class CoreData {
}
