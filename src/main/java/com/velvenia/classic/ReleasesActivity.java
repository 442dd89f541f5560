/*
 * Shows a paged grid of a program's episodes, taking the program id, name and image from the
 * launching Intent. loadPage fetches a page on a worker thread and posts the result to show, which
 * fills items, caches the page and refreshes the PagerBar footer; a cached page is shown at once,
 * with no thread. Flags paging, busy and probing keep at most one page load, one stream lookup and
 * one last-page probe running, and dead stops posted callbacks after destruction. A 5-second loop
 * retries a failed page, and play resolves a stream URL with retries before opening the player.
 */
package com.velvenia.classic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReleasesActivity extends Activity {
    private final Handler ui = new Handler();
    /**
     * All of these flags are read and written only on the main thread, because worker threads hand
     * results back through ui.post; dead is set once in onDestroy and never cleared.
     */
    private boolean dead, ready, paging, busy, probing;
    private String programId, programName, programImg, note = "";
    /**
     * failedPage is 0 when no retry is pending; otherwise it holds the page whose load last
     * failed.
     */
    private int totalPages = 1, cur = 1, failedPage;
    private final ArrayList items = new ArrayList();
    /**
     * Maps a page number to its loaded Api2.Page; show empties it once it holds more than 6
     * entries, so it never exceeds 7.
     */
    private final HashMap cache = new HashMap();
    private ListView list;
    private BaseAdapter adapter;
    private PagerBar bar;
    private View errorView;
    private FrameLayout overlay;

    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ram.relieve();
        CrashLog.install(this);
        NetFix.init(this);
        Intent it = getIntent();
        programId = it.getStringExtra("id");
        programName = it.getStringExtra("name");
        programImg = it.getStringExtra("img");
        // ready must be true before loadPage runs, since loadPage returns without doing anything
        // while it is false.
        try { buildUi(); ready = true; loadPage(1); watch(); }
        catch (Throwable e) {
            Warn.make(this, Tr.t("Не удалось открыть раздел"), 1).show();
            finish();
        }
    }
    private void buildUi() {
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF161616);
        LinearLayout head = new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(android.view.Gravity.CENTER_VERTICAL); head.setBackgroundColor(0xFF242424);
        Ui.Icon bk = new Ui.Icon(this, 0);
        bk.setOnClickListener(new View.OnClickListener(){public void onClick(View v){finish();}});
        head.addView(bk, new LinearLayout.LayoutParams(Sdk.dp(this,48), Sdk.dp(this,48)));
        head.addView(Ui.text(this, "///", 20, 0xFFFA658E, true));
        TextView title = Ui.text(this, " "+(programName==null?Tr.t("Телешоу"):programName), 20, 0xFFFFFFFF, true);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(head, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout body = new FrameLayout(this);
        list = new ListView(this); list.setBackgroundColor(0xFF161616); list.setCacheColorHint(0); list.setDivider(null); list.setDividerHeight(Sdk.dp(this,4)); list.setSelector(new ColorDrawable(0));
        int pad = Sdk.dp(this,6); list.setPadding(pad,pad,pad,pad);
        // A tap on the pager clears any pending retry, so the watcher does not later jump back to
        // an older failed page.
        bar = new PagerBar(this, new PagerBar.Go(){ public void page(int p){ failedPage=0; loadPage(p);} });
        list.addFooterView(bar, null, false);
        adapter = new BaseAdapter(){
            // Each list row holds c items, so the row count rounds up, e.g. 10 items in 3 columns
            // give (10+2)/3 = 4 rows.
            public int getCount(){ int c=Form.columns(ReleasesActivity.this); return (items.size()+c-1)/c; }
            public Object getItem(int p){ return Integer.valueOf(p); }
            public long getItemId(int p){ return p; }
            public View getView(final int p, View v, ViewGroup parent){
                int c = Form.columns(ReleasesActivity.this);
                // A recycled row is reused only if its column count still matches, because the
                // count can change after a configuration change.
                TeleRow.Group g = (v instanceof TeleRow.Group && ((TeleRow.Group)v).cols==c) ? (TeleRow.Group)v : new TeleRow.Group(ReleasesActivity.this, c);
                for (int i=0;i<c;i++){
                    // Row p covers items p*c to p*c+c-1, e.g. row 2 with 3 columns shows items 6,
                    // 7 and 8; slots past the end are hidden and lose their click listener so a
                    // reused row does not open an old item.
                    final int idx = p*c+i; TeleRow r = g.rows[i];
                    if (idx >= items.size()){ r.setVisibility(View.INVISIBLE); r.setOnClickListener(null); r.setClickable(false); }
                    else { r.setVisibility(View.VISIBLE); Api2.Article a = (Api2.Article)items.get(idx);
                        // The thumbnail is the article's image, else the program image passed in
                        // the Intent, else none.
                        r.set(Api2.whenText(a.date), a.title, null, null, Api2.durationText(a.duration), a.img!=null?new String[]{a.img}:((programImg!=null&&programImg.length()>0)?new String[]{programImg}:null));
                        // The index is checked again at tap time because items may have been
                        // replaced by a shorter page.
                        r.setOnClickListener(new View.OnClickListener(){ public void onClick(View x){ if(idx<items.size()) play((Api2.Article)items.get(idx)); } });
                    }
                }
                return g;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            // A whole-row click opens the first item of that row: position minus header count,
            // times the column count.
            public void onItemClick(AdapterView parent, View row, int pos, long id){ int idx=(pos-list.getHeaderViewsCount())*Form.columns(ReleasesActivity.this); if(idx>=0&&idx<items.size()) play((Api2.Article)items.get(idx)); }
        });
        body.addView(list, new FrameLayout.LayoutParams(-1,-1));
        errorView = Ui2.errorView(this, Tr.t("Выпуски временно недоступны"), Tr.t("Не удалось загрузить список выпусков. Проверьте подключение к интернету."), new Runnable(){public void run(){ failedPage=0; loadPage(1,true);} });
        body.addView(errorView, new FrameLayout.LayoutParams(-1,-1));
        overlay = Ui2.loadingOverlay(this, Tr.t("Пожалуйста, подождите.\nИдёт загрузка телешоу."));
        body.addView(overlay, new FrameLayout.LayoutParams(-1,-1));
        root.addView(body, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root); Safe.apply(this);
    }
    /**
     * Refreshing makes getCount and getView recompute the column count for the new configuration.
     */
    public void onConfigurationChanged(Configuration c){ super.onConfigurationChanged(c); try{adapter.notifyDataSetChanged();}catch(Throwable t){} }
    private void watch(){
        ui.postDelayed(new Runnable(){ public void run(){ if(dead) return;
            // The retry runs only while visible, online, with no load in progress and a failed
            // page pending; clearing failedPage first lets a new failure set it again.
            if(Vis.on(ReleasesActivity.this)&&failedPage>0&&!paging&&NetWatch.online(ReleasesActivity.this)){ int p=failedPage; failedPage=0; loadPage(p,false);}
            ui.postDelayed(this,5000); } },5000);
    }
    private void probe(final int from){
        if (probing || programId==null) return; probing=true;
        new Thread(new Runnable(){ public void run(){ final int last = V3.lastPage(programId, from); ui.post(new Runnable(){ public void run(){
            // A result below 1 is ignored, and totalPages never drops below the current page.
            probing=false; if(dead||last<1) return; totalPages=Math.max(last,cur); bar.update(totalPages,cur,paging,note); } }); } }).start();
    }
    public void loadPage(int wanted){ loadPage(wanted,true); }
    public void loadPage(int wanted, boolean userTap){
        // Requests past the known last page are clamped only once some page is shown, so the first
        // load is never clamped.
        if (wanted>totalPages && !items.isEmpty()) wanted=totalPages;
        if (!ready||paging||busy||dead||programId==null||wanted<1) return;
        Api2.Page cached=(Api2.Page)cache.get(Integer.valueOf(wanted));
        // A cached page is shown at once, with no overlay and no network call.
        if (cached!=null){ note=""; failedPage=0; show(cached,wanted); return; }
        // Only a user request hides the error screen up front; a background retry leaves it
        // visible until the load succeeds.
        paging=true; note=""; if(userTap) errorView.setVisibility(View.GONE); bar.update(totalPages,cur,true,null); overlay.setVisibility(View.VISIBLE);
        final int target=wanted;
        new Thread(new Runnable(){ public void run(){
            Api2.Page pg;Throwable fail=null;try{pg=Api2.loadArticles(programId,target);}catch(Throwable t){fail=t;pg=null;}
            final Throwable error=fail; final Api2.Page result=pg;
            ui.post(new Runnable(){ public void run(){
                if(dead) return; paging=false; overlay.setVisibility(View.GONE); if(error==null)errorView.setVisibility(View.GONE);
                // On failure with nothing shown yet the full error screen appears; otherwise the
                // current page stays and the pager shows a note naming the failed page.
                if(error==null){try{show(result,target);}catch(Throwable t){note=Tr.t("Не удалось загрузить.");bar.update(totalPages,cur,false,note);}}
                else{failedPage=target; if(items.isEmpty()){errorView.setVisibility(View.VISIBLE);ApiFail.remember(error,false);note="";}
                    else note=Tr.t("Не удалось загрузить страницу ")+target+".";bar.update(totalPages,cur,false,note);}
            } });
        } }).start();
    }
    public void show(Api2.Page pg, int wanted){
        errorView.setVisibility(View.GONE);
        // An empty or final page never replaces what is shown; it only sets a note, "no episodes
        // yet" for page 1 or "page N unavailable" otherwise.
        if(pg.end||pg.items.isEmpty()){ note=wanted==1?Tr.t("Выпусков пока нет."):Tr.t("Страница ")+wanted+Tr.t(" недоступна."); bar.update(totalPages,cur,false,note); return; }
        if(cache.size()>6) cache.clear(); cache.put(Integer.valueOf(wanted),pg);
        // When the server reports more pages than the one shown, a probe starts from this page to
        // learn the real last page.
        items.clear(); items.addAll(pg.items); cur=wanted; totalPages=Math.max(cur,pg.total); bar.update(totalPages,cur,false,note); if(pg.total>wanted) probe(wanted); adapter.notifyDataSetChanged(); list.setSelection(0);
    }
    public void play(final Api2.Article a){
        if(busy) return; busy=true; overlay.setVisibility(View.VISIBLE);
        new Thread(new Runnable(){ public void run(){
            StringBuilder lastErr=new StringBuilder(); String url=null;
            // Несколько попыток с растущей паузой между ними.
            for(int attempt=0;attempt<4 && (url==null||url.length()==0);attempt++){
                // Cleared on each attempt, so the text left at the end comes from the last attempt
                // only.
                lastErr.setLength(0);
                try{ url=TeleshowApi.lookupStream(a.id,lastErr);}catch(Throwable t){lastErr.append(t).append('\n');}
                if((url==null||url.length()==0) && attempt<3){ try{Thread.sleep(700+attempt*800);}catch(InterruptedException e){} }
            }
            final String u=url;
            // busy is cleared even when the activity is dead, so the flag never stays set.
            ui.post(new Runnable(){ public void run(){ busy=false; if(dead)return; overlay.setVisibility(View.GONE);
                // A connection dialog is shown only when there is no URL and the error text has no
                // "HTTP 404"; a 404, or no error text, falls through to the short unavailable
                // message.
                if((u==null||u.length()==0)&&lastErr.length()>0&&lastErr.indexOf("HTTP 404")<0){
                    Warn.fault(ReleasesActivity.this, Tr.t("Не удалось подключиться к серверам. Проверьте подключение к интернету и откройте выпуск ещё раз."), lastErr.toString().trim(), true);
                }
                else if(u!=null&&u.length()!=0){
                    Ram.relieve();
                    Intent it=new Intent(ReleasesActivity.this,TeleshowPlayerActivity.class); it.putExtra("url",u); it.putExtra("title",a.title); startActivity(it);
                }
                else Warn.make(ReleasesActivity.this, Tr.t("Видео этого выпуска недоступно."), 1).show();
            } });
        } }).start();
    }
    protected void onPause(){ V3.quit=true; CrashLog.state(this,false); super.onPause(); }
    /**
     * On return, the last page is probed again if a page is already shown.
     */
    protected void onResume(){ super.onResume(); V3.quit=false; if(cur>0&&!items.isEmpty()) probe(cur); CrashLog.state(this,true); }
    protected void onDestroy(){ dead=true; ImageLoader.clear(); super.onDestroy(); }
    public void onLowMemory(){ ImageLoader.clear(); super.onLowMemory(); }
    public boolean onKeyDown(int k,KeyEvent e){ if(k==KeyEvent.KEYCODE_BACK){finish();return true;} return super.onKeyDown(k,e); }
}
