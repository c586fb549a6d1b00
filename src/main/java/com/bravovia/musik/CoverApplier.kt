package com.bravovia.musik
