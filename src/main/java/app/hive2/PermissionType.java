/*
 * Lists the device permissions a meeting may need, each with a short display label, such as "Mic"
 * for MICROPHONE.
 */
package app.hive2;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PermissionType {

    CAMERA("Camera"),
    MICROPHONE("Mic"),
    STORAGE("Storage"),
    BLUETOOTH("Bluetooth");


    private final String label;

    PermissionType(String label) {
        this.label = label;
    }

    private static final EnumEntries<PermissionType> lookup = EnumEntriesKt.enumEntries(values());

}
