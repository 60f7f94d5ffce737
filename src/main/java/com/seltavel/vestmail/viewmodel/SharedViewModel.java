package com.seltavel.vestmail.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.ViewModel;

import com.seltavel.vestmail.view.MainActivity;

/**
 * Getters return null until the matching setter has run.
 */
public class SharedViewModel extends ViewModel {
    // 특정 FRAGMENT에 국한되지 않은 공용 데이터를 ACTIVITY가 관여하도록
    // 요청하고자 같이 두는 MODEL
     TextView leftSide;
     TextView rightSide;
     TextView topbarTitle;
    private WebView mWebView;
    // 선택한 파일의 Uri를 담기 위한 멤버 변수
    private Uri selectedUri;
    private ImageView moreBtn;
    private ActivityResultLauncher<Intent> startForResult;


    public TextView getLeftSide() {
        return leftSide;
    }

    public void setLeftSide(TextView leftSide) {
        this.leftSide = leftSide;
    }

    public TextView getRightSide() {
        return rightSide;
    }

    public void setRightSide(TextView rightSide) {
        this.rightSide = rightSide;
    }

    public TextView getTopbarTitle() {
        return topbarTitle;
    }

    public void setTopbarTitle(TextView topbarTitle) {
        this.topbarTitle = topbarTitle;
    }

    public WebView getmWebView() {
        return mWebView;
    }

    public void setmWebView(WebView mWebView) {
        this.mWebView = mWebView;
    }

    // 사용자가 선택한 파일을 공유 데이터 모델의 멤버변수에 담기 위한 메소드
    public void setSelectedUri(Uri selectedUri) {
        this.selectedUri = selectedUri;
        // moreBtn is captured only here, from MainActivity's static field. getMoreBtn stays null
        // until a Uri has been set once, and it then keeps that view even if the static field
        // changes later.
        moreBtn = MainActivity.moreBtn;
    }

    // 선택된 파일을 가져올 수 있도록 Getter 호출
    public Uri getSelectedUri() {
        return selectedUri;
    }


    public ImageView getMoreBtn() {
        return moreBtn;
    }



    // 파일을 선택하고 결과를 받아오기 위한 런처를 반환
    public ActivityResultLauncher<Intent> getStartForResult() {
        return startForResult;
    }

    public void setStartForResult(ActivityResultLauncher<Intent> startForResult) {
        this.startForResult = startForResult;
    }


}
