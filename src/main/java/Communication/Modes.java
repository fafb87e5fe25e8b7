package Communication;

/**
 * How a file is dispersed over the storage nodes.
 */
public enum Modes {
    SINGLE, IDA, RAID5, RAID0, SIDA
}
