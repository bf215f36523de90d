package eu.lanletix.daccosim;

/**
 * The FMI scalar types a variable can have. Names match the type names written in .dng and .dsg
 * files.
 */
public enum DataType {
    Real, Integer, Boolean, String, Enumeration
}
