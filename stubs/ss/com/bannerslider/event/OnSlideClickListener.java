// Stand-in for the bannerslider library's click listener (see ss.com.bannerslider.Slider).
package ss.com.bannerslider.event;

public interface OnSlideClickListener {
    void onSlideClick(int position);
}
