package com.syraren.app
