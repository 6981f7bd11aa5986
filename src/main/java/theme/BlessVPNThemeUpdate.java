/*
 * Stores the arguments of one BlessVPNTheme call and replays that call when invoked, taking the
 * Composer from the first argument and returning Unit.
 */
package theme;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.example.myvpn.ui.theme.ThemeKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class BlessVPNThemeUpdate implements Function2 {
    public final boolean darkTheme;
    public final boolean dynamicColor;
    public final Function2 content;
    /**
     * Both flag masks are passed back to BlessVPNTheme: the changed mask after adjustment, the
     * default mask as stored.
     */
    public final int changedFlags;
    public final int defaultFlags;

    public BlessVPNThemeUpdate(boolean darkTheme, boolean dynamicColor, Function2 content, int changedFlags, int defaultFlags) {
        this.darkTheme = darkTheme;
        this.dynamicColor = dynamicColor;
        this.content = content;
        this.changedFlags = changedFlags;
        this.defaultFlags = defaultFlags;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        Composer composer = (Composer) obj;
        // The second invoke argument is ignored; bit 1 is OR-ed into changedFlags before
        // updateChangedFlags converts them.
        ThemeKt.BlessVPNTheme(darkTheme, dynamicColor, content, composer, RecomposeScopeImplKt.updateChangedFlags(changedFlags | 1), defaultFlags);
        return Unit.INSTANCE;
    }
}
