package app.parcel;

/**
 * Base of the versioned parcels: fields are written between startField and closeField, read back
 * with seekToField, and a nested object is read or written through a child parcel.
 */
public abstract class VersionedParcel {
    /**
     * Takes the same id that startField was given when the field was written.
     */
    public abstract boolean seekToField(int id);

    public abstract void startField(int fieldId);

    public abstract void closeField();

    public abstract VersionedParcel createChild();
}
