package com.qualcomm.qti.biometrics.fingerprint.service;

parcelable EnrollRecord;
