package com.mivorio.dev265723.app277530;
