package org.cocos2dx.cpp;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity the game launches. It creates both bridges, which the C++ side then reaches through
 * their static methods.
 */
public class AppActivity extends Cocos2dxActivity {
    private ItemStoreBridge mItemStoreBridge;

    // Creates the bridges; ItemStoreBridge sets up billing as it is made.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FireBaseBridge(this);
        mItemStoreBridge = new ItemStoreBridge(this);
    }

    // Hands a purchase result to the item store first, and to the activity when it was not one.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!mItemStoreBridge.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // Lets the item store release billing.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mItemStoreBridge.onDestroy();
    }
}
