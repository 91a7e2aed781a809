package com.obtazo.airburn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Support custom font in TexView<br>
 *
 */
public class TypefacedTextView extends TextView 
{
    public TypefacedTextView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);

        // Skipped in the layout editor preview, so the font asset is loaded only at run time.
        if(isInEditMode())
            return;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Typefaced);
        // The typeface attribute holds the font asset name.
        String fontName = typedArray.getString(R.styleable.Typefaced_typeface);

        // Clean up the TypedArray.
        typedArray.recycle();

        // Without the attribute, the default typeface is kept. Each instance loads its own
        // Typeface from assets.
        if (fontName != null)
        {
            // Create a Typeface from the font passed.
            Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), fontName);

            // Pass the Typeface onto the parent.
            this.setTypeface(myTypeface);
        }
    }
}
