// Stand-in for the Cocos engine's CocosActivity, which is not rebuilt here: a plain Activity, as the
// engine itself draws the game's screen.
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
