// Part of the host: Android finds a charset by its name with case, '-' and '_' ignored (so
// "UTF_8" is UTF-8, as the app's widget service asks); the JVM knows exact names and aliases only.
package start;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

public class LooseCharsetNames extends CharsetProvider {

    @Override
    public Iterator<Charset> charsets() {
        return Collections.emptyIterator();
    }

    @Override
    public Charset charsetForName(String name) {
        String loose = loose(name);
        for (Charset charset : Charset.availableCharsets().values()) {
            if (loose(charset.name()).equals(loose)) return charset;
            for (String alias : charset.aliases()) if (loose(alias).equals(loose)) return charset;
        }
        return null;
    }

    private static String loose(String name) {
        return name.replaceAll("[-_ ]", "").toLowerCase(Locale.ROOT);
    }
}
