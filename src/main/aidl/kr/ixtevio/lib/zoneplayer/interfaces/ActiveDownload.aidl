package kr.ixtevio.lib.zoneplayer.interfaces;

parcelable ActiveDownload;
