/*
 * Stands in for the Minecraft server's API: the type of a value kept in a persistent data
 * container.
 */
package org.bukkit.persistence;

public interface PersistentDataType<T> {

    PersistentDataType<Byte> BYTE = () -> Byte.class;

    Class<T> getComplexType();
}
