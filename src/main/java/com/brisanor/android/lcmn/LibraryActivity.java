package com.brisanor.android.lcmn;

/**
 * The library screen opened by the splash screen. All of its behaviour is in
 * AbstractLibraryActivity; an app customises it by overriding that class's hooks here.
 */
public class LibraryActivity extends AbstractLibraryActivity {
}
