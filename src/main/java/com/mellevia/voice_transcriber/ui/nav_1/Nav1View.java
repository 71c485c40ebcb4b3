/*
 * ViewModel holding one fixed string in MutableLiveData, set in the constructor and returned by
 * getText as read-only LiveData.
 */
package com.mellevia.voice_transcriber.ui.nav_1;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class Nav1View extends ViewModel {

    private MutableLiveData<String> mText;

    public Nav1View() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
