// Stand-in for the Smarteist image slider (com.smarteist.autoimageslider.IndicatorView.animation.type.IndicatorAnimationType):
// indicator styles; the stand-in SliderView draws no indicator.
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
