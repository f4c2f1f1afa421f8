/*
 * Shows one of eleven picture tutorials, or a combined set of the first two, as swipeable pages.
 * onCreate picks an image array and a title-text array from the "tutorialNumber" extra and sets
 * pageCount from the image array. The inner pager adapter then builds one TutorialFragment per
 * image. The page-change listener and nextButtonPressed both read pageCount to keep the title in
 * step with the page and to hide the next button on the last page. The tab layout is bound to the
 * pager so it draws one dot per page.
 */
package com.solvotix.main.ui.supportcenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.solvotix.main.ui.R;

import util.FontUtil;

public class TutorialActivity extends AppCompatActivity {
    // Global views for this Activity
    private TextView titleView;
    private TextView titleText;
    private Button nextButton;

    // Pager for showing swipeable fragments
    private ViewPager pager;
    private TutorialPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * onCreate sets this to the length of currentImages. The adapter, the offscreen limit, the
     * listener and the next button all read it, so it must be set before the adapter is attached.
     */
    int pageCount = 1;

    /**
     * These start on the combined set and keep it unless onCreate picks a specific tutorial.
     */
    private int[] currentImages = TutorialActivity.allImages;
    private int[] currentTexts = TutorialActivity.allTexts;

    /**
     * Tutorials 1 and 2 have one text per image, so the title changes with each page; every other
     * tutorial has a single text that stays as the title on all its pages.
     */
    private static final int[] tutorial1Images = new int[]{R.drawable.tut_1_1, R.drawable.tut_1_2, R.drawable.tut_1_3, R.drawable.tut_1_4};
    private static final int[] tutorial1Texts = new int[]{R.string.tut_1_1, R.string.tut_1_2, R.string.tut_1_3, R.string.tut_1_4};
    private static final int[] tutorial2Images = new int[]{R.drawable.tut_2_1, R.drawable.tut_2_2, R.drawable.tut_2_3, R.drawable.tut_2_4, R.drawable.tut_2_5, R.drawable.tut_2_6, R.drawable.tut_2_7, R.drawable.tut_2_8};
    private static final int[] tutorial2Texts = new int[]{R.string.tut_2_1, R.string.tut_2_2, R.string.tut_2_3, R.string.tut_2_4, R.string.tut_2_5, R.string.tut_2_6, R.string.tut_2_7, R.string.tut_2_8};
    private static final int[] tutorial3Images = new int[]{R.drawable.tut_3_1, R.drawable.tut_3_2, R.drawable.tut_3_3};
    private static final int[] tutorial3Texts = new int[]{R.string.tut_3};
    private static final int[] tutorial4Images = new int[]{R.drawable.tut_4_1, R.drawable.tut_4_2, R.drawable.tut_4_3, R.drawable.tut_4_4, R.drawable.tut_4_5};
    private static final int[] tutorial4Texts = new int[]{R.string.tut_4};
    private static final int[] tutorial5Images = new int[]{R.drawable.tut_5_1, R.drawable.tut_5_2, R.drawable.tut_5_3, R.drawable.tut_5_4, R.drawable.tut_5_5, R.drawable.tut_5_6};
    private static final int[] tutorial5Texts = new int[]{R.string.tut_5};
    private static final int[] tutorial6Images = new int[]{R.drawable.tut_6_1, R.drawable.tut_6_2, R.drawable.tut_6_3, R.drawable.tut_6_4, R.drawable.tut_6_5, R.drawable.tut_6_6, R.drawable.tut_6_7, R.drawable.tut_6_8, R.drawable.tut_6_9};
    private static final int[] tutorial6Texts = new int[]{R.string.tut_6};
    private static final int[] tutorial7Images = new int[]{R.drawable.tut_7_1, R.drawable.tut_7_2, R.drawable.tut_7_3, R.drawable.tut_7_4, R.drawable.tut_7_5, R.drawable.tut_7_6};
    private static final int[] tutorial7Texts = new int[]{R.string.tut_7};
    private static final int[] tutorial8Images = new int[]{R.drawable.tut_8_1, R.drawable.tut_8_2, R.drawable.tut_8_3, R.drawable.tut_8_4, R.drawable.tut_8_5};
    private static final int[] tutorial8Texts = new int[]{R.string.tut_8};
    private static final int[] tutorial9Images = new int[]{R.drawable.tut_9_1, R.drawable.tut_9_2, R.drawable.tut_9_3, R.drawable.tut_9_4};
    private static final int[] tutorial9Texts = new int[]{R.string.tut_9};
    private static final int[] tutorial10Images = new int[]{R.drawable.tut_10_1, R.drawable.tut_10_2, R.drawable.tut_10_3, R.drawable.tut_10_4, R.drawable.tut_10_5, R.drawable.tut_10_6};
    private static final int[] tutorial10Texts = new int[]{R.string.tut_10};
    private static final int[] tutorial11Images = new int[]{R.drawable.tut_11_1, R.drawable.tut_11_2, R.drawable.tut_11_3, R.drawable.tut_11_4, R.drawable.tut_11_5, R.drawable.tut_11_6, R.drawable.tut_11_7};
    private static final int[] tutorial11Texts = new int[]{R.string.tut_11};
    /**
     * The combined set is tutorial 1 followed by tutorial 2: 4 + 8 = 12 images and 12 texts,
     * aligned by index.
     */
    private static final int[] allImages = new int[]{R.drawable.tut_1_1, R.drawable.tut_1_2, R.drawable.tut_1_3, R.drawable.tut_1_4, R.drawable.tut_2_1, R.drawable.tut_2_2, R.drawable.tut_2_3, R.drawable.tut_2_4, R.drawable.tut_2_5, R.drawable.tut_2_6, R.drawable.tut_2_7, R.drawable.tut_2_8};
    private static final int[] allTexts = new int[]{R.string.tut_1_1, R.string.tut_1_2, R.string.tut_1_3, R.string.tut_1_4, R.string.tut_2_1, R.string.tut_2_2, R.string.tut_2_3, R.string.tut_2_4, R.string.tut_2_5, R.string.tut_2_6, R.string.tut_2_7, R.string.tut_2_8};

    // Method to handle exit button being pressed
    public void exitButtonPressed(View view) {
        // Closes without the slide transition that the support screens use on back.
        finish();
    }

    // Method to handle next button being pressed
    public void nextButtonPressed(View view) {
        // Example with pageCount 4: from page 2 the next index is 3, the last page, so the button
        // hides. A press on page 3 would give 4, which is clamped back to 3.
        int nextIndex = pager.getCurrentItem() + 1;
        if (nextIndex >= pageCount) {
            nextIndex = pageCount - 1;
        }
        if (nextIndex == pageCount - 1) {
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }

        // When the page actually changes, onPageSelected also runs and applies the same visibility
        // rule.
        pager.setCurrentItem(nextIndex);
    }

    // Method to initialize views/variables and pick the selected tutorial's pages
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        titleView = findViewById(R.id.tutorialTitle);

        Intent intent = getIntent();
        // Values 0 to 10 select a tutorial. A missing extra gives -1, which, like any other value,
        // falls to the combined set.
        int tutorialNumber = intent.getIntExtra("tutorialNumber", -1);
        switch (tutorialNumber) {
            case 0:
                currentImages = tutorial1Images;
                currentTexts = tutorial1Texts;
                break;
            case 1:
                currentImages = tutorial2Images;
                currentTexts = tutorial2Texts;
                break;
            case 2:
                currentImages = tutorial3Images;
                currentTexts = tutorial3Texts;
                break;
            case 3:
                currentImages = tutorial4Images;
                currentTexts = tutorial4Texts;
                break;
            case 4:
                currentImages = tutorial5Images;
                currentTexts = tutorial5Texts;
                break;
            case 5:
                currentImages = tutorial6Images;
                currentTexts = tutorial6Texts;
                break;
            case 6:
                currentImages = tutorial7Images;
                currentTexts = tutorial7Texts;
                break;
            case 7:
                currentImages = tutorial8Images;
                currentTexts = tutorial8Texts;
                break;
            case 8:
                currentImages = tutorial9Images;
                currentTexts = tutorial9Texts;
                break;
            case 9:
                currentImages = tutorial10Images;
                currentTexts = tutorial10Texts;
                break;
            case 10:
                currentImages = tutorial11Images;
                currentTexts = tutorial11Texts;
                break;
            default:
                currentImages = allImages;
                currentTexts = allTexts;
        }

        // The count comes from images, not texts, because tutorials 3 to 11 have more images than
        // texts.
        pageCount = currentImages.length;

        // Apply the default font and set dark gray background
        FontUtil.applyFont(TutorialActivity.this, "SANS_SERIF", "fonts/HelveticaNeueLTStd-Lt.ttf");
        getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.gmg_dark_gray));

        titleText = findViewById(R.id.tutorialTitleText);
        // Every text array has an entry at index 0, so this works for every tutorial.
        titleText.setText(currentTexts[0]);

        nextButton = findViewById(R.id.nextButton);

        // Pager setup (with the pager adapter that uses tutorial fragments)
        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Keeps every page alive beside the current one, so pages are not rebuilt while swiping;
        // with 4 pages the limit is 3.
        pager.setOffscreenPageLimit(pageCount - 1);
        // The listener is added after the adapter is set, so it does not run for the first page.
        // That is why the first title is set above, and why the next button starts with the
        // visibility the layout gives it.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int index) {
                // Single-text tutorials keep their one title; without this check, page 1 of such a
                // tutorial would index past the end of currentTexts.
                if (currentTexts.length > 1) {
                    titleText.setText(currentTexts[index]);
                }

                if (index == pageCount - 1) {
                    nextButton.setVisibility(View.INVISIBLE);
                } else {
                    nextButton.setVisibility(View.VISIBLE);
                }
            }
        });

        // Doing this allows the dots under the fragments
        tabLayout = findViewById(R.id.tabLayout);
        // Passing true makes the tabs refresh when the adapter's data changes.
        tabLayout.setupWithViewPager(pager, true);
    }

    // This is the pager adapter
    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        public TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // The page count is read each time the pager asks, and it is set before the adapter is
            // created.
            return pageCount;
        }

        @Override
        public Fragment getItem(int position) {
            // The position runs from 0 to pageCount - 1, which always stays within currentImages.
            return fragments.TutorialFragment.newInstance(currentImages[position]);
        }
    }
}
