/*
 * Stand-in for Adobe AIR's activity result listener: AIR passes on the results of its activity.
 */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
