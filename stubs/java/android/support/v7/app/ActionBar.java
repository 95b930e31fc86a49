// Stand-in for the support library's ActionBar: hands the work on to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    final android.app.ActionBar bar;

    public ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        bar.setDisplayHomeAsUpEnabled(enabled);
    }

    public void setDisplayShowTitleEnabled(boolean enabled) {
        bar.setDisplayShowTitleEnabled(enabled);
    }

    public void hide() {
        bar.hide();
    }

    public void show() {
        bar.show();
    }
}
