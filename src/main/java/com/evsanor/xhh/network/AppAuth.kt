package com.evsanor.xhh.network

/** Register and login answer as the panel login does: token, username and any detail. */
typealias AppAuth = PanelAuth
