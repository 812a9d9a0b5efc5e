// Stand-in for the GreenDroid library's application base class (not served by any registry).
package greendroid.app;

/**
 * Adds nothing to Application here, unlike GreenDroid's own class.
 */
public class GDApplication extends android.app.Application {
}
