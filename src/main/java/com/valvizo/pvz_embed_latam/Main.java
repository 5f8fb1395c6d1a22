package com.valvizo.pvz_embed_latam;

import com.cp.app.MainActivity;

public class Main extends MainActivity {

}
