package com.mirobex.app.activity
