package com.velvobex.hideasyinout;

interface IInOutEasyService {
    int GetTemp1();
    int GetTemp2();
    int GetHumidity1();
    int GetHumidity2();
    int GetTempCount();
}
