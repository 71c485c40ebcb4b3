/*
 * ViewModel with one fixed placeholder string in MutableLiveData, set in the constructor; getText
 * returns it typed as LiveData, so observers can read but not set it.
 */
package com.mellevia.voice_transcriber.ui.nav_3;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class Nav3View extends ViewModel {

    private MutableLiveData<String> mText;

    public Nav3View() {
        mText = new MutableLiveData<>();
        mText.setValue("功能开发中");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
