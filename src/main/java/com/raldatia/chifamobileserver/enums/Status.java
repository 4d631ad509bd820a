package com.raldatia.chifamobileserver.enums;

//Thses are the possible fat to server response status
public enum Status {
    OK, ERROR, NOT_SUER
}
