package com.bravovia.musik;

public final class R {
  private R() {
  }
  
  
  public static final class color {
    public static int accent=0x7f060019;
    public static int accent_soft=0x7f06001c;
    public static int chip=0x7f060031;
    public static int ink=0x7f060069;
    public static int ink_soft=0x7f06006a;
    public static int line=0x7f06006b;
    public static int paper=0x7f0602fd;
    public static int surface=0x7f06030c;
    private color(){

  }
}
  
  
  public static final class drawable {
    public static int bg_badge=0x7f080079;
    public static int bg_btn_pill=0x7f08007a;
    public static int bg_btn_trash=0x7f08007b;
    public static int bg_clay_btn=0x7f08007c;
    public static int bg_clay_btn_main=0x7f08007d;
    public static int bg_clay_btn_on=0x7f08007e;
    public static int bg_clay_card=0x7f08007f;
    public static int bg_clay_card_active=0x7f080080;
    public static int bg_cover=0x7f080081;
    public static int bg_glass=0x7f080082;
    public static int bg_icon_box=0x7f080083;
    public static int bg_logo=0x7f080084;
    public static int bg_pill=0x7f080085;
    public static int bg_search=0x7f080086;
    public static int bg_seek=0x7f080087;
    public static int bg_timer=0x7f080088;
    public static int bg_track=0x7f080089;
    public static int ic_check_off=0x7f0800ef;
    public static int ic_check_on=0x7f0800f0;
    public static int ic_done=0x7f0800f3;
    public static int ic_download=0x7f0800f4;
    public static int ic_next=0x7f0800fd;
    public static int ic_note=0x7f0800fe;
    public static int ic_notif_repeat=0x7f0800ff;
    public static int ic_notif_repeat_on=0x7f080100;
    public static int ic_notif_small=0x7f080101;
    public static int ic_notif_stop=0x7f080102;
    public static int ic_pause=0x7f080103;
    public static int ic_play=0x7f080104;
    public static int ic_prev=0x7f080105;
    public static int ic_repeat=0x7f080106;
    public static int ic_search=0x7f080107;
    public static int ic_stop=0x7f080109;
    public static int ic_trash=0x7f08010a;
    public static int thumb_seek=0x7f0801a1;
    private drawable(){

  }
}
  
  
  public static final class id {
    public static int btnCancelSel=0x7f0a0063;
    public static int btnConfirmDelete=0x7f0a0064;
    public static int btnDeleteAll=0x7f0a0065;
    public static int btnDl=0x7f0a0066;
    public static int btnNext=0x7f0a0067;
    public static int btnPlay=0x7f0a0068;
    public static int btnPrev=0x7f0a0069;
    public static int btnRepeat=0x7f0a006a;
    public static int btnSelectAll=0x7f0a006b;
    public static int btnSongDelete=0x7f0a006c;
    public static int btnStop=0x7f0a006d;
    public static int btnUndo=0x7f0a006e;
    public static int etOnline=0x7f0a00c3;
    public static int etSearch=0x7f0a00c4;
    public static int ivCheck=0x7f0a012c;
    public static int ivCover=0x7f0a012d;
    public static int ivDl=0x7f0a012e;
    public static int ivQCover=0x7f0a012f;
    public static int ivThumb=0x7f0a0130;
    public static int nav=0x7f0a017b;
    public static int pageList=0x7f0a01a4;
    public static int pagePlayer=0x7f0a01a5;
    public static int pageSearch=0x7f0a01a6;
    public static int pbSearch=0x7f0a01af;
    public static int queuePager=0x7f0a01b9;
    public static int rvOnline=0x7f0a01c5;
    public static int rvSongs=0x7f0a01c6;
    public static int seekBar=0x7f0a01db;
    public static int selectBar=0x7f0a01dc;
    public static int tvBadge=0x7f0a023b;
    public static int tvCurrent=0x7f0a023c;
    public static int tvDlPct=0x7f0a023d;
    public static int tvEmpty=0x7f0a023e;
    public static int tvNowArtist=0x7f0a023f;
    public static int tvNowTitle=0x7f0a0240;
    public static int tvOnlineMsg=0x7f0a0241;
    public static int tvQArtist=0x7f0a0242;
    public static int tvQNo=0x7f0a0243;
    public static int tvQTitle=0x7f0a0244;
    public static int tvQueueEmpty=0x7f0a0245;
    public static int tvSongArtist=0x7f0a0246;
    public static int tvSongTitle=0x7f0a0247;
    public static int tvThumbLetter=0x7f0a0248;
    public static int tvTotal=0x7f0a0249;
    public static int tvUndoMsg=0x7f0a024a;
    public static int undoBar=0x7f0a024c;
    public static int undoTimer=0x7f0a024d;
    public static int viz=0x7f0a025c;
    private id(){

  }
}
  
  
  public static final class layout {
    public static int activity_main=0x7f0d001c;
    public static int item_queue=0x7f0d0039;
    public static int item_search=0x7f0d003a;
    public static int item_song=0x7f0d003b;
    private layout(){

  }
}
  
  
  public static final class mipmap {
    public static int ic_launcher=0x7f0f0000;
    public static int ic_launcher_round=0x7f0f0001;
    private mipmap(){

  }
}
  
  
  public static final class string {
    public static int app_name=0x7f11001c;
    public static int app_sub=0x7f11001d;
    public static int badge_playing=0x7f11001f;
    public static int cancel=0x7f11002d;
    public static int cover_desc=0x7f110032;
    public static int delete_all=0x7f110034;
    public static int delete_selected=0x7f110035;
    public static int delete_song=0x7f110036;
    public static int deleted=0x7f110037;
    public static int download_song=0x7f110038;
    public static int empty=0x7f110039;
    public static int no_permission=0x7f1100f1;
    public static int not_found=0x7f1100f2;
    public static int not_playing=0x7f1100f3;
    public static int nothing_selected=0x7f1100f4;
    public static int online_err=0x7f1100f5;
    public static int online_hint=0x7f1100f6;
    public static int online_idle=0x7f1100f7;
    public static int online_none=0x7f1100f8;
    public static int online_sub=0x7f1100f9;
    public static int online_title=0x7f1100fa;
    public static int queue_empty=0x7f110100;
    public static int queue_title=0x7f110101;
    public static int search_hint=0x7f110102;
    public static int select_all=0x7f110107;
    public static int undo=0x7f11010b;
    public static int unselect_all=0x7f11010c;
    private string(){

  }
}
  
  
  public static final class style {
    public static int Theme_HPPly=0x7f12024c;
    private style(){

  }
}
}
