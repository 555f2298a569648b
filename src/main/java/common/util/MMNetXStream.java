/*
 * Configures XStream for MekWars data. Instance initialiser blocks set the faction and planet
 * aliases, reference-by-id marshalling and the type allow-list, so both constructors get the same
 * setup once the XStream superclass constructor has run. propertiesOnly() starts from that
 * instance and narrows what may be deserialised to Properties alone.
 */
package common.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.ReferenceByIdMarshallingStrategy;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.security.NoTypePermission;

import common.House;
import common.Planet;

import java.awt.Point;
import java.util.Properties;

/**
 * The XStream every MekWars instance is built from: aliases, the marshalling
 * strategy, and the type permissions deserialization needs.
 *
 * <p>Permissions are granted by package wildcard for the MekWars packages,
 * plus {@link Point} and {@link Properties}.
 */
public class MMNetXStream extends XStream {

    {
        alias("faction", House.class);
        alias("planet", Planet.class);
    }

    {
        // With reference-by-id marshalling, an object reached twice is written once and later
        // occurrences refer to it by id, so shared references survive a round trip.
        setMarshallingStrategy(new ReferenceByIdMarshallingStrategy());
        allowMekWarsTypes();
    }

    public MMNetXStream() {
        super(new PureJavaReflectionProvider());
    }

    public MMNetXStream(HierarchicalStreamDriver hierarchicalStreamDriver) {
        super(hierarchicalStreamDriver);
    }

    private void allowMekWarsTypes() {
        allowTypesByWildcard(new String[] { "common.**", "client.**",
                "server.**" });
        allowTypes(new Class<?>[] { Point.class,
                Properties.class });
    }

    /**
     * An instance that deserializes nothing but {@link Properties}: the
     * general-purpose permissions are cleared first.
     */
    public static MMNetXStream propertiesOnly() {
        final MMNetXStream xml = new MMNetXStream();
        // This must come before the allowTypes call below, because adding NONE discards the
        // permissions granted so far; the reverse order would drop the Properties allowance as
        // well.
        xml.addPermission(NoTypePermission.NONE);
        xml.allowTypes(new Class<?>[] { Properties.class });
        return xml;
    }

}
