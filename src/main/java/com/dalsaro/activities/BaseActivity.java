package com.dalsaro.activities;

import androidx.appcompat.app.AppCompatActivity;

/** Common parent of the app's main screens; they use only what AppCompatActivity provides. */
public class BaseActivity extends AppCompatActivity {
}
