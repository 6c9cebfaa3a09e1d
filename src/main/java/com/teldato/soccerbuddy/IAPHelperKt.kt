package com.teldato.soccerbuddy
