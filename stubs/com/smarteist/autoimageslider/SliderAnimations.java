// Stand-in for the Smarteist image slider (com.smarteist.autoimageslider.SliderAnimations): page transforms; the
// stand-in SliderView moves straight to each page.
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
