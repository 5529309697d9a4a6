// Part of the host: Android resolves a resource name written "@type/entry" as "type/entry"
// (Resources.getIdentifier), which the app relies on; Robolectric's resource table does not strip
// the "@", so this shadow does it before the usual lookup.
package start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.ResourcesImpl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowArscResourcesImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(value = ResourcesImpl.class, isInAndroidSdk = false)
public class ShadowResourceNames extends ShadowArscResourcesImpl {
    @RealObject
    private ResourcesImpl real;

    @Implementation
    public int getIdentifier(String name, String defType, String defPackage) {
        if (name != null && name.startsWith("@")) name = name.substring(1);
        return reflector(Names.class, real).getIdentifier(name, defType, defPackage);
    }

    @ForType(ResourcesImpl.class)
    interface Names {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
