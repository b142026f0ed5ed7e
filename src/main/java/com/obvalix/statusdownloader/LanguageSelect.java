/*
 * Shows a screen where the user picks one of two languages by tapping a card, while a slider
 * cycles through quote images in the picked language. The choice lives in selectedLanguage as "0"
 * for the English card and "1" for the Hindi card. It is written to preferences under
 * "sp_language" only when Continue is tapped, which then opens MainActivity and closes this
 * screen. onCreate binds every view first. setupLanguage then restores the saved choice, styles
 * both cards and creates the slider adapter, and each card tap restyles the cards and refills the
 * slider through loadQuotes.
 */
package com.obvalix.statusdownloader;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.obvalix.statusmaster.R;
import com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType;
import com.smarteist.autoimageslider.SliderAnimations;
import com.smarteist.autoimageslider.SliderView;

public class LanguageSelect extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Starts as "0" and changes on each card tap; leaving through back discards it, because only
     * continueToMain saves it.
     */
    private String selectedLanguage = "0";
    private SliderView quoteSlider;
    private SliderAdapter quoteAdapter;
    private ImageView englishSquare;
    private ImageView hindiSquare;
    private ImageView englishCheckBox;
    private ImageView hindiCheckBox;
    private TextView englishText;
    private TextView hindiText;

    private void setupLanguage() {

        // A missing key yields the default "", which selects English just like "0"; any other
        // stored value selects Hindi.
        String language = "" + MyUtility.getPrefs(this).getString("sp_language", "");

        if (language.length() == 0 || language.equals("0")) {
            selectedLanguage = "0";
            englishCheckBox.setVisibility(View.VISIBLE);
            hindiCheckBox.setVisibility(View.GONE);
            englishSquare.setBackgroundColor(getResources().getColor(R.color.green));
            hindiSquare.setBackgroundColor(getResources().getColor(R.color.white));
            englishText.setTextColor(getResources().getColor(R.color.white));
            hindiText.setTextColor(getResources().getColor(R.color.grey_light));
        } else {
            selectedLanguage = "1";
            englishCheckBox.setVisibility(View.GONE);
            hindiCheckBox.setVisibility(View.VISIBLE);
            englishSquare.setBackgroundColor(getResources().getColor(R.color.white));
            hindiSquare.setBackgroundColor(getResources().getColor(R.color.green));
            englishText.setTextColor(getResources().getColor(R.color.grey_light));
            hindiText.setTextColor(getResources().getColor(R.color.white));
        }

        // The adapter is created here, before loadQuotes, because loadQuotes clears and fills
        // quoteAdapter and would fail on a null field if it ran first.
        quoteSlider.startAutoCycle();
        quoteSlider.setIndicatorAnimation(IndicatorAnimationType.WORM);
        quoteSlider.setSliderTransformAnimation(SliderAnimations.SIMPLETRANSFORMATION);
        quoteAdapter = new SliderAdapter(LanguageSelect.this);
        quoteSlider.setSliderAdapter(quoteAdapter);

        loadQuotes();
    }

    /**
     * Restyles the cards exactly as the English branch of setupLanguage does and reloads the
     * slider, but saves nothing.
     */
    private void selectEnglish(View view) {
        englishCheckBox.setVisibility(View.VISIBLE);
        hindiCheckBox.setVisibility(View.GONE);
        englishSquare.setBackgroundColor(getResources().getColor(R.color.green));
        hindiSquare.setBackgroundColor(getResources().getColor(R.color.white));
        englishText.setTextColor(getResources().getColor(R.color.white));
        hindiText.setTextColor(getResources().getColor(R.color.grey_light));
        selectedLanguage = "0";
        loadQuotes();
    }

    /**
     * Mirror of selectEnglish: styles the Hindi card as chosen and reloads the slider with the
     * Hindi images.
     */
    private void selectHindi(View view) {
        englishCheckBox.setVisibility(View.GONE);
        hindiCheckBox.setVisibility(View.VISIBLE);
        englishSquare.setBackgroundColor(getResources().getColor(R.color.white));
        hindiSquare.setBackgroundColor(getResources().getColor(R.color.green));
        englishText.setTextColor(getResources().getColor(R.color.grey_light));
        hindiText.setTextColor(getResources().getColor(R.color.white));
        selectedLanguage = "1";
        loadQuotes();
    }

    private void continueToMain(View view) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // MainActivity already reads the new value.
        MyUtility.getPrefs(this).edit().putString("sp_language", "" + selectedLanguage).apply();
        Intent intent = new Intent(LanguageSelect.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // finish removes this screen from the back stack, so back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * Wired to the toolbar's back image; like the home menu item, it leaves without saving the
     * choice.
     */
    private void goBack(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_select);
        Button buttonContinue = findViewById(R.id.buttonContinue);
        CardView cardViewEnglish = findViewById(R.id.cardViewEnglish);
        CardView cardViewHindi = findViewById(R.id.cardViewHindi);
        englishSquare = findViewById(R.id.squareImageViewEnglish);
        hindiSquare = findViewById(R.id.squareImageViewHindi);
        englishCheckBox = findViewById(R.id.imageViewCheckBoxEnglish);
        hindiCheckBox = findViewById(R.id.imageViewCheckBoxHindi);
        englishText = findViewById(R.id.textViewEnglish);
        hindiText = findViewById(R.id.textViewHindi);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ImageView imageViewBack = toolbar.findViewById(R.id.imageViewBack);
        quoteSlider = findViewById(R.id.imageSliderQuotes);

        // Must follow all findViewById calls, since setupLanguage styles these views and uses
        // quoteSlider.
        setupLanguage();

        cardViewEnglish.setOnClickListener(v -> selectEnglish(v));
        cardViewHindi.setOnClickListener(v -> selectHindi(v));
        buttonContinue.setOnClickListener(v -> continueToMain(v));
        imageViewBack.setOnClickListener(v -> goBack(v));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Clears the slider and notifies it so old slides disappear, then adds five MediaItems whose
     * count field carries a drawable id, in the order listed; only selectedLanguage "0" picks the
     * English images, any other value the Hindi ones.
     */
    void loadQuotes() {
        quoteAdapter.clearItems();
        quoteAdapter.notifyDataSetChanged();

        if (selectedLanguage.equals("0")) {
            int localRes[] = {
                    R.drawable.john_ray_english_quote,
                    R.drawable.swami_vivekananda_english_quote,
                    R.drawable.albert_einstein_english_quote,
                    R.drawable.sandeep_maheshwari_english_quote,
                    R.drawable.winston_churchill_english_quote
            };

            for (int res : localRes) {
                MediaItem item = new MediaItem();
                item.setCount(res);

                quoteAdapter.addItem(item);
            }
        } else {
            int localRes[] = {
                    R.drawable.john_ray_hindi_quote,
                    R.drawable.swami_vivekananda_hindi_quote,
                    R.drawable.albert_einstein_hindi_quote,
                    R.drawable.sandeep_maheshwari_hindi_quote,
                    R.drawable.winston_churchill_hindi_quote
            };

            for (int res : localRes) {
                MediaItem item = new MediaItem();
                item.setCount(res);

                quoteAdapter.addItem(item);
            }
        }
    }

}
