package helpers;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives a context whose configuration uses the chosen language; "" leaves the context as it is.
 */
public class LocaleHelper {

    public static Context setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) return context;
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        return context.createConfigurationContext(configuration);
    }
}
