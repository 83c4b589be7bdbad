package com.dordeza.rplayer.player
