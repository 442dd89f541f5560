/*
 * Resolves a named resource id in the app's package, then in a fixed fallback package, returning 0
 * if neither has it or the lookup throws.
 */
package com.velvenia.classic;

import android.content.Context;

final class Res {
    private Res(){}
    static int id(Context ctx,String name,String type){
        try{ int r=ctx.getResources().getIdentifier(name,type,ctx.getPackageName());
             if(r==0) r=ctx.getResources().getIdentifier(name,type,"com.hintsolutions.raintv"); return r;
        }catch(Throwable t){ return 0; }
    }
}
